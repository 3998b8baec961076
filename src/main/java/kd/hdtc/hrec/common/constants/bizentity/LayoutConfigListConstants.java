package kd.hdtc.hrec.common.constants.bizentity;

/**
 * Constants of the LayoutConfigListConstants pages.
 */
public interface LayoutConfigListConstants {
}
