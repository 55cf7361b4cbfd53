package org.ixnerio.pojos;

/**
 * One configuration entry of PMPData. Nothing records configuration yet, so it holds nothing.
 */
public class ConfigurationData {
}
