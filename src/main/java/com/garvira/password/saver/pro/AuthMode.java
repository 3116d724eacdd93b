/*
 * The two states of the auth screen: signing in to an existing account or registering a new one.
 */
package com.garvira.password.saver.pro;

public enum AuthMode { LOGIN, REGISTER }
