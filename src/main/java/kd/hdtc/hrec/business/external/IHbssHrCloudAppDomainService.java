package kd.hdtc.hrec.business.external;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * HR云与应用
 */
public interface IHbssHrCloudAppDomainService {
    /** The tree of HR clouds and their apps (with their menus or entities), under one root. */
    TreeNode getHrCloudRootNode(QFilter... appFilters);

    /** The root of that tree, without children. */
    TreeNode buildHrCloudRootNode();
}
