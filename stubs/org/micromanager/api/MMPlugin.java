// Stand-in for org.micromanager.api.MMPlugin (Micro-Manager's plug-in interface), which no
// package registry serves. classes/MMmy.java implements it and calls none of its members.
package org.micromanager.api;

public interface MMPlugin {
}
