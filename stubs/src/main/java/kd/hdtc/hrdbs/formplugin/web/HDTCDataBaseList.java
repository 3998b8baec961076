// Sibling-app replacement: the base of the sibling app's list plug-ins.
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HDTCDataBaseList extends AbstractListPlugin {
}
