package dorlevia.riingrgbplus

/**
 * Holds the single entry "Dorlevia".
 */
val remove_list = arrayOf("Dorlevia")
