/*
 * Maps a symbolic name to the config key holding the cluster name.
 */
package com.pelridor.rms.node.common;

public enum NodeConfigConstants {

    ACTOR_SYSTEM_NAME("clustering.cluster.name");

    private String value;

    NodeConfigConstants(String value){
      this.value=value;
    }

    public String value(){
        return value;
    }
}
