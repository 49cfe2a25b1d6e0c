/*
 * Name, schema version and table of the bundled voice command database.
 */
package dorlevia.riingrgbplus.thermaltake

const val db_version = 4
const val db_name = "hello.db"
const val db_table = "IntentTable"
