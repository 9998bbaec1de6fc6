/*
 * Holds the Spring ApplicationContext in a static field so that code outside Spring can read it:
 * the constructor records the newest instance, Spring injects the context into it, and the static
 * getters read through that instance.
 */
package de.ixnovo.Kai.server;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Stellt den Spring-ApplicationContext und dessen Beans statisch bereit.
 */
@Configuration("KaiAppCtx")
public class KaiAppCtx {

	/** Zuletzt erzeugte Instanz */
	private static KaiAppCtx instance = null;
	
	@Autowired
	private ApplicationContext appCtx;
	
	public KaiAppCtx() {
		instance = this;
	}
	
	public static ApplicationContext get() {
		if (instance != null)
			return instance.appCtx;
		
		return null;
	}

	/**
	 * Returns null while no instance exists or its context is not yet injected; otherwise
	 * delegates to the context's by-type bean lookup.
	 */
	public static <T> T getBean(Class<T> clazz) {
		if (instance == null)
			return null;

		if (instance.appCtx == null)
			return null;

		return instance.appCtx.getBean(clazz);
	}

}
