/*
 * Drives one file-system compile and uploads the asset requests it produces in parallel. Each
 * request reaches dispatch, which hands it to a worker thread taken from a static pool shared by
 * all instances. Workers report back through complete or fail, which free a slot and wake a
 * waiter. The first failure is kept and rethrown by later dispatches and by waitAll at the end of
 * run.
 */
package app.client;

import arc.file.matching.ConstructMetadata.ConstructMetadataException;
import arc.file.matching.FileSystemCompiler;
import arc.file.matching.FileSystemCompiler.ExTerminated;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServiceRequest;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Stack;

/**
 * Handles parallel   transfers
 */
public class ParallelTransfer  {

    
    public static int maxRequests = 2;
    private FileSystemCompiler compiler;
    private AssetProperties options;
    private int active;
    private Throwable error;
    private boolean finished;
    private boolean aborted;
    private PrintStream log;
    
    private static Stack workerPool = new Stack();

    public ParallelTransfer(FileSystemCompiler compiler, AssetProperties options) {
        this.compiler = compiler;
        this.options = options;	
        this.active = 0;
        this.finished = false;
        this.aborted = false;
        this.log = null;
    }

    public boolean isFinished() {	
        return this.finished;
    }

    public boolean isAborted() {	
        return this.aborted;
    }

    public Long run(ServerConnection cn) 
    		throws ConstructMetadataException, ExTerminated, ExNotConnected, IOException{

        AssetFactory assetFactory;
        CountingConsumer collector = null;
        
        // A finished transfer only counts the assets the compile would produce, and run returns
        // that count instead of the compiler's processed count.
        if (isFinished()) {
            collector = new CountingConsumer();
            assetFactory = collector;
        } else {
            assetFactory = new AssetStreamFactory(this, cn, this.options);
        }
        
        if (isAborted()) {
            assetFactory = new LoggingConsumer(this.log, assetFactory);
        }

        this.compiler.applyConfig(new ConnectionSource(cn));

        this.compiler.compile(assetFactory, this.options.isRetryOnFail(), this.options.isUseCache());

        // Must follow compile because dispatch returns before requests end. Returning earlier
        // would skip pending uploads and their failures.
        this.waitAll();

        if (collector != null) {
            return collector.getCount();
        } else {
            return this.compiler.getProcessedCount();
        }
    }
    
    /**
     * Blocks while getMaxRequests() requests are active, so that value caps concurrency; with 4, a fifth
     * dispatch waits for a complete. After any failure, each later dispatch rethrows that failure.
     */
    synchronized void dispatch(ServiceRequest req) {
        try {
            if (this.error != null) {
                throw this.error;
            }

            while (this.active >= this.options.getMaxRequests()) {
                this.wait();
            }
            this.active++;

            // The request is counted as active before the worker starts, so a fast completion
            // cannot drive the count below zero.
            acquireWorker().assign(this, req);
        }
        catch (Throwable ex) {
            // Rethrows the stored failure, or an InterruptedException from wait(), unchanged and
            // without a throws clause.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Called when a worker's request ends; notify() wakes one waiting thread, either a dispatch
     * blocked on the limit or waitAll.
     */
    synchronized void complete(RequestWorker worker) {
        this.active--;

        releaseWorker(worker);
        
        this.notify();
    }

    /**
     * Once the count reaches zero, throws the first failure, if any, so that run reports it.
     */
    private synchronized void waitAll() {
    	try {
    		while(this.active > 0) 
    			this.wait();

    		if (this.error != null) {
    			throw this.error;
    		}	
    	}
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Still calls complete, so the slot and the worker are given back even when a request fails.
     */
    final synchronized void fail(RequestWorker worker, Throwable cause) {
        if (this.error == null) {
            this.error = cause;
        }

        this.complete(worker);
    }
    
    /**
     * Starts a new thread named Service Request only when no worker is idle.
     */
    private static synchronized RequestWorker acquireWorker() {
    	if(workerPool.isEmpty()) {
    		RequestWorker task = new RequestWorker();
            Thread t = new Thread(task, "Service Request");
            t.start();
            return task;
    	}
    	return (RequestWorker)workerPool.pop();
    }

    private static synchronized void releaseWorker(RequestWorker worker) {
    	workerPool.push(worker);
    }

    // Rethrows any throwable without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked throwables get past the
        // compiler; the return type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }
    
}
