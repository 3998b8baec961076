// Sibling-app replacement: the base of the sibling app's dialog plug-ins.
package kd.hdtc.hrdbs.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractHDTCFormPlugin extends AbstractFormPlugin {
}
