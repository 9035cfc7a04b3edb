/*
 * Stand-in, not the real plugin: Google sign-in is a sign-in service and is not rebuilt here. This
 * plain plugin only lets MainActivity register "GoogleAuth" so the bridge starts with all six
 * plugins; it has no methods, since nothing in the project calls one.
 */
package com.elreren.navlog;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {}
