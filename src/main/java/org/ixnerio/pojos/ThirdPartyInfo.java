package org.ixnerio.pojos;

/**
 * One third-party library entry of PMPData. Nothing records library info yet, so it holds
 * nothing.
 */
public class ThirdPartyInfo {
}
