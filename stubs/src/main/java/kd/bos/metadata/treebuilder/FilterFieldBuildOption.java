// Host stand-in: which fields the filter editor offers.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
}
