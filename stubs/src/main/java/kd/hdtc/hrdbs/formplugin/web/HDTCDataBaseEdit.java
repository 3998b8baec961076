// Sibling-app replacement: the base of the sibling app's form and bill plug-ins.
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HDTCDataBaseEdit extends AbstractFormPlugin {
}
