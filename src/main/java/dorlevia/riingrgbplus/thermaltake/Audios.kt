/*
 * Error codes for the exception callback; error_code_init reports failed audio setup.
 */
package dorlevia.riingrgbplus.thermaltake

const val error_code_perm = 9
const val error_code_init = 3
