/*
 * Supplies HttpV1Client instances wired to a job executor and to whichever NetworkRequestListener
 * was set beforehand.
 */
package com.igaworks.adbrix.internal.network2;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.core.callback.NetworkRequestListener;
import com.igaworks.adbrix.internal.executor.JobExecutor;
import com.igaworks.adbrix.internal.client.ClientConfig;
import com.igaworks.adbrix.internal.client.HttpV1Client;
import com.igaworks.adbrix.internal.support.logger.Logger;

public class DefaultNetworkRequestProvider implements NetworkRequestProvider {

    private NetworkRequestListener listener;
    private final Logger logger;

    public DefaultNetworkRequestProvider() {
        logger = Adbrix.getInstance().getLogger();
    }

    @Override
    public ClientConfig createClient(JobExecutor executor) {
        // The listener is read at creation time, so setListener must run first; clients made
        // earlier keep the listener they got, and with none set they get null.
        return new HttpV1Client(executor, listener);
    }

    @Override
    public void setListener(NetworkRequestListener listener) {
        this.listener = listener;
    }
}
