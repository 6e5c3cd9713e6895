// Stand-in for TDengine: splits the TDengine SQL the platform sends into tokens.
package com.lanrilor.iiot.stubs.tdengine;

import java.util.ArrayList;
import java.util.List;

final class SqlLexer {

    enum Kind { WORD, QIDENT, STRING, NUMBER, PUNCT, SPACE }

    static final class Tok {
        final Kind kind;
        final String text;

        Tok(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String word) {
            return (kind == Kind.WORD || kind == Kind.PUNCT) && text.equalsIgnoreCase(word);
        }

        /** identifier name: unquoted words and back-quoted names, lower case as TDengine keeps them */
        String name() {
            // Back-quoted names are lower-cased here too, while TDengine keeps the case of a name
            // written in back quotes, so `Temp` and temp are one table in this stub.
            return text.toLowerCase();
        }

        boolean isIdent() {
            return kind == Kind.WORD || kind == Kind.QIDENT;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private SqlLexer() {
    }

    /** Tokens without white space; string tokens hold the unescaped value. */
    static List<Tok> lex(String sql) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && sql.charAt(i) != c) {
                    char d = sql.charAt(i);
                    if (d == '\\' && i + 1 < n) {
                        char e = sql.charAt(++i);
                        switch (e) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case '0': sb.append('\0'); break;
                            default: sb.append(e);
                        }
                    } else if (d == c && i + 1 < n && sql.charAt(i + 1) == c) {
                        sb.append(c);
                        i++;
                    } else {
                        sb.append(d);
                    }
                    i++;
                }
                if (i >= n) {
                    throw new TdException(0x2600, "syntax error: unterminated string");
                }
                i++;
                out.add(new Tok(Kind.STRING, sb.toString()));
            } else if (c == '`') {
                int j = sql.indexOf('`', i + 1);
                if (j < 0) {
                    throw new TdException(0x2600, "syntax error: unterminated identifier");
                }
                out.add(new Tok(Kind.QIDENT, sql.substring(i + 1, j)));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.')) {
                    j++;
                }
                out.add(new Tok(Kind.NUMBER, sql.substring(i, j)));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_')) {
                    j++;
                }
                out.add(new Tok(Kind.WORD, sql.substring(i, j)));
                i = j;
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")) {
                    out.add(new Tok(Kind.PUNCT, two));
                    i += 2;
                } else {
                    out.add(new Tok(Kind.PUNCT, String.valueOf(c)));
                    i++;
                }
            }
        }
        return out;
    }

    /** Splits a request body into statements at ';' outside strings. */
    static List<List<Tok>> statements(String sql) {
        List<List<Tok>> result = new ArrayList<>();
        List<Tok> cur = new ArrayList<>();
        for (Tok t : lex(sql)) {
            if (t.kind == Kind.PUNCT && t.text.equals(";")) {
                if (!cur.isEmpty()) {
                    result.add(cur);
                }
                cur = new ArrayList<>();
            } else {
                cur.add(t);
            }
        }
        if (!cur.isEmpty()) {
            result.add(cur);
        }
        return result;
    }

    static String quoteIdent(String name) {
        return "\"" + name.toLowerCase().replace("\"", "\"\"") + "\"";
    }

    static String quoteString(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    /** Renders tokens as H2 SQL. */
    static String render(List<Tok> toks) {
        StringBuilder sb = new StringBuilder();
        for (Tok t : toks) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            switch (t.kind) {
                case QIDENT: sb.append(quoteIdent(t.text)); break;
                case STRING: sb.append(quoteString(t.text)); break;
                default: sb.append(t.text);
            }
        }
        return sb.toString();
    }
}
