/*
 * Gson maps a network's "type" string onto these, and an unknown string becomes null.
 */
package com.obdaro.ads.config.constants;

/**
 * The ad networks a configuration can name: the publisher's own server (MLN), Google DFP,
 * Facebook Audience Network and Nativo.
 */
public enum NetworkType {
    MLN, DFP, FACEBOOK, NATIVO
}
