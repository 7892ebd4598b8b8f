package br.com.fenrania.familyrage;

import java.io.File;

/**
 * What a cartridge tag may name: a built-in game or a cartridge link.
 */
final class GameCartridge {
    interface Progress {
        void update(int percent);
    }

    static boolean accepts(String uri) {
        return CartridgeCatalog.find(uri) != null || SecureCartridge.accepts(uri);
    }

    /**
     * A legacy ROM is there to migrate when it is a regular file of exactly the game's size; its
     * hash is checked once it is read.
     */
    static boolean valid(File file, CartridgeCatalog.Game game) {
        return file.isFile() && file.length() == game.bytes;
    }

    private GameCartridge() {}
}
