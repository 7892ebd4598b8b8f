/*
 * Normalizes player names and checks them: clean trims and collapses runs of spaces, valid applies
 * the naming rules, and require returns the name or throws an IOException with a user-facing
 * message.
 */
package br.com.fenrania.familyrage;

public final class PlayerName {
    public static String clean(String value) {
        return value == null ? "" : value.trim().replaceAll(" +", " ");
    }

    public static boolean valid(String value) {
        // Comparing with clean(value) rejects names such as " Ana" or "A  B". Length is counted in
        // UTF-16 chars and must be 1 to 20.
        if (value == null || value.length() < 1 || value.length() > 20 || !value.equals(clean(value))) return false;
        boolean letter = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only letters, digits, space, -, _, . and ' pass, and at least one letter or digit is
            // required, so "--" fails.
            if (Character.isLetterOrDigit(c)) letter = true; else if (c != ' ' && c != '-' && c != '_' && c != '.' && c != '\'') return false;
        }
        return letter;
    }

    public static String require(String value) throws java.io.IOException {
        if (!valid(value)) throw new java.io.IOException("Nome do jogador inválido. Use até 20 letras/números.");
        return value;
    }
}
