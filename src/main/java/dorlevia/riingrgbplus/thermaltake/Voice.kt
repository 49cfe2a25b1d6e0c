package dorlevia.riingrgbplus.thermaltake

/**
 * One voice command row: name, command, mode and accepted phrases.
 */
data class Voice(val name: String, val command : String, val mode : Int, val values : List<String> )
