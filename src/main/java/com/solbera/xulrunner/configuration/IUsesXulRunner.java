package com.solbera.xulrunner.configuration;

/**
 * interface to mark extension points that depend on 
 * existence of XULRunner libraries
 */
public interface IUsesXulRunner {

}
