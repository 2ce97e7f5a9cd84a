/*
 * Room database holding artists, tracks and gigs, reached through one process-wide instance that
 * get builds lazily. Each DAO accessor returns Room's generated implementation bound to that
 * instance. When an older file is opened, Room chains the registered migrations by their from/to
 * versions, so a version 1 file runs 1→2, then 2→3, then 3→4 in that order, whatever order the
 * objects are declared in below.
 */
package com.vellavik.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.vellavik.app.data.db.entities.ArtistEntity
import com.vellavik.app.data.db.entities.GigEntity
import com.vellavik.app.data.db.entities.TrackEntity

/**
 * Raising version without registering a matching Migration makes Room throw when it opens an older
 * file.
 */
@Database(
    entities = [ArtistEntity::class, TrackEntity::class, GigEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class VellaVikDatabase : RoomDatabase() {
    abstract fun artistDao(): ArtistDao
    abstract fun trackDao(): TrackDao
    abstract fun gigDao(): GigDao

    companion object {
        /**
         * Volatile makes a write from one thread visible to the unlocked first read in get on
         * another thread.
         */
        @Volatile private var instance: VellaVikDatabase? = null

        fun get(context: Context): VellaVikDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads that both passed the first null
                // check still build only one database. applicationContext keeps the singleton from
                // holding on to an Activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VellaVikDatabase::class.java,
                    "vellavik.db",
                ).addMigrations(VellaVikDatabase.MIGRATION_1_2, VellaVikDatabase.MIGRATION_2_3, VellaVikDatabase.MIGRATION_3_4)
                 .build().also { instance = it }
            }

        /** v1 → v2: rebuild the artists and tracks tables with the new schema. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Each table is rebuilt by create, copy, drop, rename, so the copy must supply a value
            // for every new NOT NULL column.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Recreate artists table with new schema.
                db.execSQL("""
                    CREATE TABLE artists_new (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        bio TEXT NOT NULL,
                        genres TEXT NOT NULL,
                        geohash TEXT NOT NULL,
                        city TEXT NOT NULL,
                        lat REAL NOT NULL,
                        lng REAL NOT NULL,
                        nodeUrl TEXT NOT NULL,
                        publicKey TEXT NOT NULL,
                        seq INTEGER NOT NULL,
                        signature TEXT NOT NULL,
                        online INTEGER NOT NULL,
                        trackCount INTEGER NOT NULL,
                        avatarUrl TEXT,
                        source TEXT NOT NULL,
                        seenAt INTEGER NOT NULL
                    )
                """.trimIndent())
                // Columns with no v1 source get fixed values: geohash, city and signature become
                // '', seq and online become 0. The old genre column feeds genres, with NULL or ''
                // both giving ''.
                db.execSQL("""
                    INSERT INTO artists_new
                        (id, name, bio, genres, geohash, city, lat, lng, nodeUrl, publicKey,
                         seq, signature, online, trackCount, avatarUrl, source, seenAt)
                    SELECT id, name, bio,
                        CASE WHEN genre IS NOT NULL AND genre != '' THEN genre ELSE '' END,
                        '', '', lat, lng, nodeUrl, publicKey,
                        0, '', 0, trackCount, avatarUrl, source, seenAt
                    FROM artists
                """.trimIndent())
                // The old table is dropped first because artists_new cannot take the name artists
                // while it is still in use.
                db.execSQL("DROP TABLE artists")
                db.execSQL("ALTER TABLE artists_new RENAME TO artists")

                // Recreate tracks table with new schema.
                db.execSQL("""
                    CREATE TABLE tracks_new (
                        id TEXT NOT NULL PRIMARY KEY,
                        rawId TEXT NOT NULL,
                        artistId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        artistName TEXT NOT NULL,
                        album TEXT NOT NULL,
                        durationMs INTEGER NOT NULL,
                        streamUrl TEXT NOT NULL,
                        artworkUrl TEXT,
                        nodeUrl TEXT NOT NULL,
                        seenAt INTEGER NOT NULL
                    )
                """.trimIndent())
                // rawId is the text after the first colon of id, so "n1:42" gives "42" and "a:b:c"
                // gives "b:c"; an id with no colon is copied whole. COALESCE turns NULL album and
                // nodeUrl into '' to satisfy NOT NULL.
                db.execSQL("""
                    INSERT INTO tracks_new
                        (id, rawId, artistId, title, artistName, album, durationMs, streamUrl,
                         artworkUrl, nodeUrl, seenAt)
                    SELECT id,
                        CASE WHEN INSTR(id, ':') > 0
                             THEN SUBSTR(id, INSTR(id, ':') + 1)
                             ELSE id END,
                        artistId, title, artistName,
                        COALESCE(album, ''), durationMs, streamUrl,
                        artworkUrl, COALESCE(nodeUrl, ''), seenAt
                    FROM tracks
                """.trimIndent())
                db.execSQL("DROP TABLE tracks")
                db.execSQL("ALTER TABLE tracks_new RENAME TO tracks")
            }
        }

        /** v3 → v4: add albumArtKey + trackNumber to tracks. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Both new columns are nullable with no default, so every existing track reads NULL
            // for them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN albumArtKey TEXT")
                db.execSQL("ALTER TABLE tracks ADD COLUMN trackNumber INTEGER")
                // The v1 -> v2 rebuild left the tracks table without the entity's indices.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_tracks_nodeUrl ON tracks (nodeUrl)")
                // IF NOT EXISTS lets this run without error on files that already carry these
                // indices.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_tracks_id ON tracks (id)")
            }
        }

        /** v2 → v3: add favourite flag and gigs table. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A NOT NULL column added to existing rows needs a DEFAULT, so every migrated
                // artist starts with favourite 0.
                db.execSQL("ALTER TABLE artists ADD COLUMN favourite INTEGER NOT NULL DEFAULT 0")
                // The table declares no foreign key to artists; GigDao links gigs to artists only
                // by joining on artistId.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS gigs (
                        id TEXT NOT NULL PRIMARY KEY,
                        artistId TEXT NOT NULL,
                        title TEXT NOT NULL,
                        venue TEXT NOT NULL,
                        city TEXT NOT NULL,
                        date TEXT NOT NULL,
                        ticketUrl TEXT,
                        price TEXT,
                        description TEXT,
                        seenAt INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }
    }
}
