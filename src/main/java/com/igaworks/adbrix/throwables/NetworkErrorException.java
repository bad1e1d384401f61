/*
 * A checked exception with no fields or constructors of its own, so it carries no message or
 * cause.
 */
package com.igaworks.adbrix.throwables;

public class NetworkErrorException extends Exception {
}
