// Sibling-app replacement: the base of the sibling app's form and bill plug-ins.
package kd.hdtc.hrdbs.formplugin.web;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HDTCDataBaseEdit extends HRDataBaseEdit {
}
