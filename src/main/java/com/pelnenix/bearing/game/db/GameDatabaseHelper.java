/*
 * Opens the game's SQLite database on first use and hands the same holder to every later caller.
 * The seven CREATE TABLE statements and the file name game.db go to SQLiteDatabaseHolder.open
 * together. That class decides what happens to the schema when the file already exists. Callers
 * share the one holder for as long as this helper lives.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens the game database: achievements, their categories and rules, and the player's progress.
 */
public class GameDatabaseHelper {
    /**
     * rule_actions and player_progress point at achievements only through a plain integer column;
     * no foreign key is declared, so nothing stops a row whose achievement is missing.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE achievements (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, category_id INTEGER, points INTEGER)",
            "CREATE TABLE categories (_id INTEGER PRIMARY KEY, name TEXT NOT NULL)",
            "CREATE TABLE game_info (_id INTEGER PRIMARY KEY, name TEXT, description TEXT)",
            "CREATE TABLE rule_actions (_id INTEGER PRIMARY KEY, achievement_id INTEGER, action TEXT NOT NULL)",
            "CREATE TABLE player_progress (_id INTEGER PRIMARY KEY, achievement_id INTEGER NOT NULL, progress INTEGER)",
            "CREATE TABLE player (_id INTEGER PRIMARY KEY, name TEXT, points INTEGER)",
            "CREATE TABLE player_actions (_id INTEGER PRIMARY KEY, action TEXT NOT NULL, created_at TEXT)",
    };

    private final Context context;
    private SQLiteDatabaseHolder database;

    public GameDatabaseHelper(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads arriving while database is still null cause one open, not
     * two; after that the cached holder is returned at once.
     */
    public synchronized SQLiteDatabaseHolder getWritableDatabase() {
        if (database == null) {
            database = SQLiteDatabaseHolder.open(context, "game.db", SCHEMA);
        }
        return database;
    }
}
