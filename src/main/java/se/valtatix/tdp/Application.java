/*
 * Holds an application's event bus and an ordered registry of components that can release their
 * resources. A component can be registered ahead of its dependencies, and lookups by class scan in
 * list order, so earlier entries win. Unregistering one component, or releasing all of them, calls
 * releaseApplicationResources. The list is copy-on-write, so the unsynchronized
 * dumpApplicationState and releaseComponentResources iterate a stable snapshot while other threads
 * add or remove components.
 */
package se.valtatix.tdp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import se.valtatix.eventbus.EventBus;

/** Base class for applications. This class can be extended or the ApplicationComponent interface can be implemented by a class */
public class Application
{
	private static final boolean DEBUG = false;
	private final EventBus mEventBus;
	final Logger mLogger = Logger.getLogger(getClass());
	
	
	
	/** Create app instance with a new EventBus instance */
	public Application() 
	{ 
		this(new EventBus()); 
	}
	
	/** Create app instance with the given EventBus instance */
	public Application(EventBus eventBus)
	{
		this.mEventBus = eventBus;
	}
	
	/** Get this app instance's event bus */
	public EventBus getEventBus()
	{
		return mEventBus;
	}

	public interface ApplicationComponent
	{
		/** Will deallocate resources held by the component and also remove listeners registered with any instance which is not probably to die any time soon */
		void releaseApplicationResources();

		/** Will return true if the component holds resources that have not yet been deallocated */
		boolean hasApplicationResources();
	}

	/** Being a container of application components, this class facilitates some component management operation */
	private final List<ApplicationComponent> mComponents = new CopyOnWriteArrayList<ApplicationComponent>();

	/**
	 * Register a component.
	 * <p>
	 * Registration order is being considered in {@link #findComponent(Class)}, so the earlier a component is positioned, 
	 * the higher priority it will be given. The component is appended, unless one of the given dependencies is already
	 * registered, in which case it is inserted before the earliest of them.
	 * <p>
	 * Design note: This method is *synchronized* to make sure indexing and addition of components happen in an unambiguous way
	 * with respect to component lookup methods.
	 * 
	 * @param component
	 *           The one being registered.
	 * @param dependencies
	 *           Components used to determine the insert position. This parameter can be empty, if the component to be
	 *           registered does not pose any requirement on when it is registered with respect to other components.
	 * @return the registered component (enabling e.g. <code>X x = registerComponent(new X(), DA)</code>).
	 */
	public synchronized <T extends ApplicationComponent> T registerComponent(final T component, final ApplicationComponent... dependencies)
	{
		// Start at the end and move forward to the earliest registered dependency; unregistered
		// dependencies are ignored. Example: with [A, B, C] and dependencies C and A, pos becomes
		// 0 and the component goes before A; with no dependencies it is appended at 3.
		int pos = mComponents.size();
		for (ApplicationComponent dependency : dependencies)
		{
			final int indexOfDependency = mComponents.indexOf(dependency);
			if (indexOfDependency != -1)
			{
				pos = Math.min(pos, indexOfDependency);
			}
		}
		mComponents.add(pos, component);
		
		mLogger.debug("Registered component " + component + " (" + component.getClass() + ")");
		
		return component;
	}

	/**
	 * Unregister the given component.
	 * <p>
	 * The components application resources will be released.
	 * 
	 * @param component
	 *           The component which is to be unregistered.
	 * @return true iff the component was unregistered successfully
	 */
	public synchronized <T extends ApplicationComponent> boolean unregisterComponent(final T component)
	{
		// Resources are released even if the component was never registered, in which case remove
		// returns false.
		component.releaseApplicationResources();
		return mComponents.remove(component);
	}

	/**
	 * Unregister all registered components being an instance of the given class.
	 * <p>
	 * The current implementation will also unregister components of subclasses, if that becomes a problem, stop making subclasses of your ApplicationComponent
	 * implemented classes!
	 * 
	 * @param clazz
	 *           type of the components to unregister.
	 * @return list of the components that were unregistered successfully
	 */
	public synchronized <T extends ApplicationComponent> List<T> unregisterComponentsOfClass(final Class<T> clazz)
	{
		// Entries are the matching components that unregisterComponent removed, in list order.
		final List<T> unregistered = new ArrayList<T>();
		// Removing while iterating is allowed here, because the copy-on-write iterator walks the
		// snapshot taken when the loop starts.
		for (ApplicationComponent component : mComponents)
		{
			// isAssignableFrom also matches subclasses and implementers, so passing an interface
			// unregisters every component that implements it.
			if (clazz.isAssignableFrom(component.getClass()))
			{
				mLogger.info("unregistering " + component);
				if (unregisterComponent(component))
				{
					unregistered.add(clazz.cast(component));
				}
			}
		}
		return unregistered;
	}

	/**
	 * Finds the first registered component being instance of the given class (or subclass of course).
	 * 
	 * @param clazz
	 *           type of the component to find
	 * @return the first component found, otherwise null
	 */
	public synchronized <T extends ApplicationComponent> T findComponent(final Class<T> clazz)
	{
		T component = null;
		for (ApplicationComponent candidate : mComponents)
		{
			// The first match in list order wins, which is how registration position gives a
			// component priority.
			if (clazz.isAssignableFrom(candidate.getClass()))
			{
				component = clazz.cast(candidate);
				break;
			}
		}
		return component;
	}

	/**
	 * Finds the first registered component being instance of the given class (or subclass of course).
	 * 
	 * @param clazz
	 *           type of the component to find
	 * @return the first component found
	 * @exception NoSuchComponentException if no such component is registered
	 */
	public synchronized <T extends ApplicationComponent> T getComponent(final Class<T> clazz)
	{
		final T component = findComponent(clazz);
		if (component == null)
		{
			throw new NoSuchComponentException("Component not found " + clazz);
		}
		return component;
	}

	/** Exception thrown during failed lookup operation for some component current assumed to be present */
	static public class NoSuchComponentException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public NoSuchComponentException(String message)
		{
			super(message);
		}
	}

	public String dumpApplicationState()
	{
		Iterator<ApplicationComponent> iterator = mComponents.iterator();

		StringBuilder sb = new StringBuilder("Application state dump:\n");
		while (iterator.hasNext())
		{
			ApplicationComponent component = iterator.next();
			// Each line reads " X name has allocated resources" or " - name has NO allocated
			// resources"; the state is queried separately for the marker and for the text.
			if (component.hasApplicationResources())
				sb.append(" X ");
			else
				sb.append(" - ");
			sb.append(component.getClass().getName());
			if (component.hasApplicationResources())
				sb.append(" has allocated resources").append("\n");
			else
				sb.append(" has NO allocated resources").append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * Returns the live registry list rather than a copy, so changes made through it directly
	 * affect lookups.
	 */
	protected List<ApplicationComponent> getComponents() {
	   return mComponents;
	}
	
   /**
    * Releases every component and logs any that still report resources afterwards. It returns true
    * only if none do, which includes the empty registry.
    */
   public boolean releaseComponentResources() {
      boolean noAllocatedResources = true;      
      for (ApplicationComponent component : mComponents) {
         component.releaseApplicationResources();
         if(component.hasApplicationResources()) {
            noAllocatedResources = false;
            mLogger.info(component + " still had resources allocated after release");
         }
      }
      // The registry is emptied even when some component still holds resources, so such components
      // can no longer be reached through it.
      mComponents.clear();
      return noAllocatedResources;
	}

}
