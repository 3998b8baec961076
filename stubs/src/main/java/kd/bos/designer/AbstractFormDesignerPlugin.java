// Host stand-in: the base of plug-ins of the form designer page.
package kd.bos.designer;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractFormDesignerPlugin extends AbstractFormPlugin {
}
