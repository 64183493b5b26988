/*
 * Shared string constants in three groups keyed by the EX, UI and HD prefixes, with MG used only
 * for a model package. Every constant except the four model-package entries holds a value equal to
 * its own field name. A caller can therefore use the constant itself as a lookup key with no
 * separate mapping.
 */
package com.dallevex.crypto;

public interface BeanNames {

    String EX_REST_CLIENT = "EX_REST_CLIENT";
    String UI_REST_CLIENT = "UI_REST_CLIENT";
    String HD_COLD_REST_CLIENT = "HD_COLD_REST_CLIENT";

    /**
     * These four hold Java package names rather than keys. MG has a package here but no client,
     * database, template, transaction manager or datasource constant.
     */
    String EX_MODEL_PACKAGE = "com.dallevex.crypto.store.model";
    String UI_MODEL_PACKAGE = "com.dallevex.crypto.ui.model";
    String HD_MODEL_PACKAGE = "com.dallevex.crypto.hd.model";
    String MG_MODEL_PACKAGE = "com.dallevex.crypto.manage.model";

    String EX_WARP_DB = "EX_WARP_DB";
    String UI_WARP_DB = "UI_WARP_DB";
    String HD_WARP_DB = "HD_WARP_DB";

    String EX_RO_JDBC_TEMPLATE = "EX_RO_JDBC_TEMPLATE";
    String UI_RO_JDBC_TEMPLATE = "UI_RO_JDBC_TEMPLATE";
    String HD_RO_JDBC_TEMPLATE = "HD_RO_JDBC_TEMPLATE";

    String EX_RO_TRANSACTION_MANAGER = "EX_RO_TRANSACTION_MANAGER";
    String UI_RO_TRANSACTION_MANAGER = "UI_RO_TRANSACTION_MANAGER";
    String HD_RO_TRANSACTION_MANAGER = "HD_RO_TRANSACTION_MANAGER";

    String EX_RO_DATASOURCE = "EX_RO_DATASOURCE";
    String UI_RO_DATASOURCE = "UI_RO_DATASOURCE";
    String HD_RO_DATASOURCE = "HD_RO_DATASOURCE";

    String EX_RO_DATASOURCE_PROPERTIES = "EX_RO_DATASOURCE_PROPERTIES";
    String UI_RO_DATASOURCE_PROPERTIES = "UI_RO_DATASOURCE_PROPERTIES";
    String HD_RO_DATASOURCE_PROPERTIES = "HD_RO_DATASOURCE_PROPERTIES";
}
