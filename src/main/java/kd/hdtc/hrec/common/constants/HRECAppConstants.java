package kd.hdtc.hrec.common.constants;

/**
 * Constants of HRECAppConstants.
 */
public interface HRECAppConstants {
}
