package app.client;

import arc.mf.client.ServiceRequest;

/**
 * Reusable thread body of a ParallelTransfer: it sleeps until given a request, executes it, then
 * tells the transfer, which returns it to the worker pool.
 */
public class RequestWorker implements Runnable {

    private ParallelTransfer transfer = null;
    private ServiceRequest request = null;

    public synchronized void assign(ParallelTransfer transfer, ServiceRequest request) {
        this.transfer = transfer;
        this.request = request;
        this.notify();
    }

    public synchronized void run() {
        while (true) {
            if (this.request == null) {
                try {
                    this.wait();
                } catch (Throwable e) {

                }
                continue;
            }

            ParallelTransfer transfer = this.transfer;
            ServiceRequest request = this.request;
            this.transfer = null;
            this.request = null;
            try {
                request.execute();
            } catch (Throwable ex) {
                transfer.fail(this, ex);
                continue;
            }
            transfer.complete(this);
        }
    }
}
