/*
 * Loads voice commands from a database shipped as an asset. Each row with a non-negative mode
 * becomes a Voice whose phrase list comes from the column chosen by the caller.
 */
package dorlevia.riingrgbplus.thermaltake

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper
import java.util.Locale

class VoiceDBHelper(context: Context) : SQLiteAssetHelper(context, db_name, null, db_version) {
    private lateinit var database : SQLiteDatabase
    init {
        // With SQLiteAssetHelper, a forced upgrade replaces an older installed copy with the
        // bundled asset database.
        setForcedUpgrade(db_version)
    }

    /**
     * language is a cursor column index, not a language code; that column holds the
     * comma-separated phrases.
     */
    fun read(language : Int): ArrayList<Voice>{
        val voices = ArrayList<Voice>()
        try {
            database = readableDatabase
            if(database.isOpen){
                val cursor = database.query(db_table, null, "mode >= 0", null, null, null, null)
                // A row that fails to read ends the loop; the cursor is closed either way.
                try {
                    while(cursor.moveToNext()){
                        val name = cursor.getString(1)
                        val command = cursor.getString(2)
                        val mode = cursor.getInt(3)
                        // The text is trimmed, lower-cased, then split on commas, so "On,Off"
                        // becomes ["on", "off"].
                        val values = cursor.getString(language).trim().toLowerCase(Locale.getDefault()).split(",")
                        val voice = Voice(name, command, mode, values)
                        voices.add(voice)
                    }
                } finally {
                    cursor.close()
                }
            }
        }catch (e : Exception){
            Log.d("VoiceDBHelper", e.toString())
        }
        return voices
    }

    /**
     * database is assigned only in read, so call read before closeDB.
     */
    fun closeDB(){
        if(database.isOpen){
            database.close()
        }
    }
}
