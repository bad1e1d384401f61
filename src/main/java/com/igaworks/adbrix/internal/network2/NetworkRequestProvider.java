/*
 * Builds the HTTP client for a job executor and takes a NetworkRequestListener for the clients it
 * creates.
 */
package com.igaworks.adbrix.internal.network2;

import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.client.ClientConfig;

public interface NetworkRequestProvider {
    ClientConfig createClient(JobExecutor jobExecutor);

    void setListener(NetworkRequestListener listener);
}
