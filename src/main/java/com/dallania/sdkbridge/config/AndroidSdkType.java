package com.dallania.sdkbridge.config;

/**
 * The androidAgentInfo.androidAgent names of this app's agents in the SDK config.
 */
public enum AndroidSdkType {
    GooglePlayPayAgent,
    GooglePlaySpecialAgent
}
