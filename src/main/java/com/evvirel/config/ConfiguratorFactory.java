/*
 * Creates one shared Configurator lazily and hands it out afterwards. The two-argument call must
 * run first, because the no-argument call throws IllegalStateException until then.
 */
package com.evvirel.config;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class ConfiguratorFactory {
	
	private static Configurator config = null;
	
	public static Configurator getConfigurator(){
		if(config == null){
			throw new IllegalStateException("getConfigurator(Context ctx, boolean strict) have not been called");
		}
		return config;
	}
	
	/**
	 * The arguments matter only on the first call, and later calls return the existing instance. A
	 * RuntimeException from the API 11 class makes it fall back to AdvancedConfigurator.
	 */
	public static Configurator getConfigurator(Context ctx, boolean strict){
		if(config == null){
			boolean inited = false;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				try{
					config = new AdvancedConfigurator2(ctx, strict);
					
					inited = true;
				}catch(RuntimeException e){
					//ignore this exception. We will continue other checking.
				}
			}
			
			if(!inited){
				try{
					// This reflection probe checks that the platform has the size mask; if the
					// mask is missing, no configurator is built and UnsupportedOperationException
					// is thrown.
					Configuration.class.getDeclaredField("SCREENLAYOUT_SIZE_MASK");
					
					config = new AdvancedConfigurator(ctx, strict);
				}catch(NoSuchFieldException e){
					throw new UnsupportedOperationException();
				}
			}
			
		}
		return config;
	}
}
