package com.weldemex.cloud.core.entity;

/**
 * The definitions a master playlist names its entries by (NAME="SD").
 */
public enum ResourceDefinition {
    //标清
    SD,
    //高清
    HD,
    //超清
    SHD
}
