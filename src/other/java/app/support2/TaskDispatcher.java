/*
 * Serves three uses over one set of untyped fields: a worker pool for database requests, a builder
 * for component specs, and an executor configuration. As a pool, start creates idle workers, and
 * enqueue queues a request and offers it to each idle worker. dispatchTo then moves a worker to
 * the busy set and posts the request to its handler. Requests that carry a database id stay bound
 * to the worker that first ran one.
 */
package app.support2;

import android.os.HandlerThread;

import androidx.work.z_2;

import callbacks.IndexedRunnable;

import checks.Preconditions;

import components.ComponentDependency;
import components.ComponentFactory;
import components.ComponentSpec;
import components.QualifiedType;

import dbpool.DatabaseWorker;
import dbpool.ReadOnlyList;
import dbpool.WorkerPool;

import defaults.DefaultProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Executors;

public final class TaskDispatcher implements WorkerPool {
	// The fields are shared by the worker pool, the component builder and the configuration constructors.
	public final Object queue;
	public final Object workers;
	public Object busyWorkers;
	public final Object byCid;
	public Object name;
	public int threadCount;
	public int priority;

	public TaskDispatcher(int threadCount, String name, String queue, String workers, String busyWorkers, String byCid) {
		priority = 0;
		this.name = name;
		this.queue = queue;
		this.workers = workers;
		this.busyWorkers = busyWorkers;
		this.byCid = byCid;
		this.threadCount = threadCount;
		// Priority is half the name length, rounded down; "Sqflite" gives 3.
		if (name != null) {
			priority = name.length() / 2;
		}
	}

	public TaskDispatcher(androidx.work.p_2 config) {
		// Pool size is processors minus one, clamped to 2..4: eight processors give min(7, 4) = 4,
		// and two give max(2, 1) = 2.
		this.name = Executors.newFixedThreadPool(Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)),
				new androidx.work.b_2(false));
		queue = Executors.newFixedThreadPool(Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)),
				new androidx.work.b_2(true));
		workers = new z_2();
		busyWorkers = new androidx.work.p_2();
		byCid = new DefaultProvider(7);
		threadCount = Integer.MAX_VALUE;
		priority = 20;
	}

	public TaskDispatcher(int threadCount, int priority) {
		queue = new LinkedList<>();
		workers = new HashSet<>();
		busyWorkers = new HashSet<>();
		byCid = new HashMap<>();
		// Workers are named with this prefix plus their index, so a pool of two gets Sqflite0 and
		// Sqflite1.
		name = "Sqflite";
		this.threadCount = threadCount;
		this.priority = priority;
	}

	public TaskDispatcher(QualifiedType type, QualifiedType[] types) 
	{
      name = null;
      queue = new HashSet<>();
      workers = new HashSet<>();
      threadCount = 0;
      priority = 0;
      byCid = new HashSet<>();
      ((HashSet) queue).add(type);
      for (QualifiedType otherType : types) {
        // Every entry is checked before the addAll below, so a null fails the constructor before
        // any interface is added.
        Preconditions.checkNotNull(otherType, "Null interface");
      }
      Collections.addAll((HashSet) queue, types);
	}
   
	public TaskDispatcher(Class componentClass, Class[] interfaces) {
		name = null;
        queue = new HashSet<>();
        workers = new HashSet<>();
        threadCount = 0;
        priority = 0;
        byCid = new HashSet<>();
        ((HashSet) queue).add(QualifiedType.of(componentClass));
        for (Class anInterface : interfaces) {
          Preconditions.checkNotNull(anInterface, "Null interface");
          ((HashSet) queue).add(QualifiedType.of(anInterface));
        }
	}

	public void addDependency(ComponentDependency dependency) {
        QualifiedType type = dependency.qualifiedType;
        // In builder mode queue holds the provided types, so a dependency on one of them is
        // rejected instead of recorded.
        if (((HashSet) queue).contains(type)) {
          throw new IllegalArgumentException(
              "Components are not allowed to depend on interfaces they themselves provide.");
        }
        ((HashSet) workers).add(dependency);
    }
	
	public ComponentSpec build() {
	      // The builder constructors leave busyWorkers null, so a ComponentFactory must be
	      // assigned to it before build or the exception below is thrown.
	      if (busyWorkers != null) {
	        return new ComponentSpec(
	            (String) name,
	            new HashSet<>((HashSet) queue),
	            new HashSet<>((HashSet) workers),
	            threadCount,
	            priority,
	            (ComponentFactory) busyWorkers,
	            (HashSet) byCid);
	      }
	      throw new IllegalStateException("Missing required property: factory.");
	}

    @Override
    public synchronized void shutdown() 
    {
      // Idle and busy workers are both stopped under each worker's lock; workers that have no
      // thread are skipped.
      for (DatabaseWorker worker : (HashSet<DatabaseWorker>) workers) {
        synchronized (worker) {
          HandlerThread thread = worker.handlerThread;
          if (thread != null) {
            thread.quit();
            worker.handlerThread = null;
            worker.handler = null;
          }
        }
      }
      for (DatabaseWorker worker : (HashSet<DatabaseWorker>) busyWorkers) {
        synchronized (worker) {
          HandlerThread thread = worker.handlerThread;
          if (thread != null) {
            thread.quit();
            worker.handlerThread = null;
            worker.handler = null;
          }
        }
      }
    }

    @Override
    public synchronized void enqueue(ReadOnlyList request) 
    {
      ((LinkedList<ReadOnlyList>) queue).add(request);
      // Iterates over a copy because dispatchTo removes workers from this set during the loop.
      for (DatabaseWorker worker : new HashSet<>((HashSet<DatabaseWorker>) workers)) {
        dispatchTo(worker);
      }
    }

    public synchronized ReadOnlyList takeNextRequest(DatabaseWorker worker) 
    {
      // Returns the first request in arrival order that has no database id, an unbound id, or an
      // id bound to this worker. With id 1 bound to Sqflite0, Sqflite1 skips id-1 requests, which
      // stay queued. Returns null if nothing fits.
      for (ListIterator<ReadOnlyList> it = ((LinkedList<ReadOnlyList>) queue).listIterator(); it.hasNext(); ) {
        ReadOnlyList request = it.next();
        DatabaseWorker boundWorker = null;
        if (request.getDatabaseId() != null) {
          boundWorker = (DatabaseWorker) ((HashMap) byCid).get(request.getDatabaseId());
        }
        if (boundWorker == null || boundWorker == worker) {
          it.remove();
          return request;
        }
      }
      return null;
    }

    public synchronized void dispatchTo(DatabaseWorker worker) {
      ReadOnlyList request = takeNextRequest(worker);
      if (request != null) {
        ((HashSet) busyWorkers).add(worker);
        ((HashSet) workers).remove(worker);
        // Binding the id here makes later requests for the same database wait for this worker.
        if (request.getDatabaseId() != null) {
          ((HashMap) byCid).put(request.getDatabaseId(), worker);
        }
        // Uses the handler directly, so the worker must not have been shut down.
        worker.handler.post(new IndexedRunnable(27, worker, request));
      }
    }

    @Override
    public synchronized void start() {
      for (int i = 0; i < threadCount; i++) {
        String workerName = (String) name + i;
        DatabaseWorker worker = new DatabaseWorker(workerName, priority);
        // Each worker starts with a callback carrying this pool and the worker, then is registered
        // as idle.
        worker.start(new IndexedRunnable(28, this, worker));
        ((HashSet) workers).add(worker);
      }
    }
}
