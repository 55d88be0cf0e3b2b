package com.obsavio.android.action;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map of named locks to the object holding each one. A name is locked while it is
 * present in the map.
 */
public class SemaphoreRegistry {
	/**
	 * The singleton instance.
	 */
	private static SemaphoreRegistry instance;
	
	/**
	 * Map of semaphores.
	 */
	private final Map<String, Object> semaphores = new HashMap<String, Object>();
	
	/**
	 * Prepare
	 */
	private SemaphoreRegistry(){
	} // end of ctor
	
	/**
	 * Return the singleton instance.
	 * @return The registry.
	 */
	public static SemaphoreRegistry getInstance(){
		if(SemaphoreRegistry.instance == null){
			SemaphoreRegistry.instance = new SemaphoreRegistry();
		} // end of if no instance
		
		return SemaphoreRegistry.instance;
	} // end of getInstance
	
	/**
	 * Releases a semaphore with the given name. 
	 * If the semaphore does not exist, this is a non-op (i.e. releasing a semaphore that doesn't exist is legal).
	 * @param name Name of semaphore to release.
	 * @return The value the semaphore was locked with, or null if it was not set.
	 */
	public synchronized Object release(final String name) {
		// Returns the holder, or null when the name was not locked; SyncAction warns on null.
		return this.semaphores.remove(name);
	} // end of release
	
	/**
	 * Determines whether the semaphore with the given name exists and has been locked.
	 * @param name Name of semaphore to check.
	 * @return True if the semaphore is locked.
	 */
	public synchronized boolean isLocked(final String name){
		return this.semaphores.containsKey(name);
	} // end of isLocked
	
	/**
	 * Attempts to acquire a lock on the given name.
	 * @param name Name of semaphore to acquire.
	 * @param key Key value of semaphore to acquire.
	 * @throws UnsupportedOperationException If the name is already locked.
	 */
	public synchronized void acquire(final String name, final Object key) {
		// A duplicate acquire throws rather than waits. Callers check isLocked first, as
		// SyncAction does.
		if(this.semaphores.containsKey(name) == true){
			throw new UnsupportedOperationException(String.format("Semaphore `%s` is already locked: %s.  This is a programmer error.", name,this.semaphores.get(name)));
		} // end of if we already contain the semaphore
		
		// The key is kept only for release's return value and the error message above.
		this.semaphores.put(name, key);
	} // end of acquire
} // end of class
