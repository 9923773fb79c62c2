/*
 * Bundles a UserConfig and a MejustConfig, the pair NorreNorApp also keeps.
 */
package com.norrenor.bean;

public class ConfigAll {
	  public UserConfig userConfig;
	  public MejustConfig mejustConfig;
}
