/*
 * Hand-written scanner for OSDL text; the parser pulls tokens from it one at a time. getNextToken
 * skips whitespace, records where the token starts, and recognizes single-character punctuation,
 * double-quoted strings and the keywords service, namespace and keys. Any other word or character
 * raises a ConfigException. Only string tokens carry a value node, and currString keeps the last
 * token's text so syntaxError can quote it.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.util.ConfigException;

import java.io.IOException;
import java.io.Reader;

class OSDLLexer
{
    private static final int EOF = -1;
    /**
     * Number of characters still to read after a keyword's first letter has chosen the branch.
     */
    private static final int AMESPACE_LENGTH = "amespace".length();
    private static final int ERVICE_LENGTH = "ervice".length();
    private static final int EYS_LENGTH = "eys".length();
    private static final String NAMESPACE_STR = "namespace";
    private static final String SERVICE_STR = "service";
    private static final String KEYS_STR = "keys";

    private static final short ENDINPUT     = 0;
    private short token = -1;
    private OSDLNode tokenValue = null;

    private Reader reader;
    private StringBuilder currString;
    /**
     * line is 1-based; offset counts the characters read on the current line, so it equals the
     * column of the last character read.
     */
    private int line;
    private int offset;
    private int origOffset;
    private int origLine;

    public OSDLLexer(Reader inputRdr) {
        reader = inputRdr;
        currString = new StringBuilder();
        offset = 0;
        origOffset = 0;
        origLine = 1;
        line = 1;
    }

    private int nextChar()
        throws IOException
    {
        int next = reader.read();
        // A newline moves to the next line and resets the column; every other read, including end
        // of input, advances the column by one.
        if ((next != EOF) && ((char) next == '\n')) {
            line++;
            offset = 0;
        } else {
            offset++;
        }
        return next;
    }

    public short getNextToken()
        throws ConfigException
    {
        int nextChar = EOF;
        // Reset on each call so that tokenValue stays null for every non-string token and
        // currString holds only this token's text.
        currString.setLength(0);
        tokenValue = null;
        try {
            do {
                nextChar = nextChar();
            } while (Character.isWhitespace(nextChar));
            // Captured after the whitespace is skipped, so this is the position of the token's
            // first character.
            origOffset = offset;
            origLine = line;
            if (nextChar == EOF) {
                token = ENDINPUT;
            } else {
                switch ((char) nextChar) {
                case '{': 
                    token = OSDLParser.OPEN_BRACE;
                    currString.append('{');
                    break;
                case '}': 
                    token = OSDLParser.CLOSE_BRACE;
                    currString.append('}');
                    break;
                case '(': 
                    token = OSDLParser.OPEN_PAREN;
                    currString.append('(');
                    break;
                case ')': 
                    token = OSDLParser.CLOSE_PAREN;
                    currString.append(')');
                    break;
                case '.': 
                    token = OSDLParser.DOT;
                    currString.append('.');
                    break;
                case ',': 
                    token = OSDLParser.COMMA;
                    currString.append(',');
                    break;
                case ';': 
                    token = OSDLParser.SEMI_COLON;
                    currString.append(';');
                    break;
                // Quoted string: the quotes are dropped from the value, and backslash-quote is the
                // only escape allowed, so the characters "a\"b" give a"b. Any other escape, or end
                // of input before the closing quote, is an error.
                case '"': 
                    while (true) {
                        nextChar = nextChar();
                        if (nextChar == EOF) {
                            throw new ConfigException(50015);
                        } else if ('"' == (char) nextChar) {
                            token = OSDLParser.STRING;
                            tokenValue = new StringNode(currString.toString());
                            break;
                        } else if ('\\' == (char) nextChar) {
                            nextChar = nextChar();
                            if (nextChar == EOF) {
                                throw new ConfigException(50015);
                            }
                            switch ((char) nextChar) {
                            case '"': 
                                currString.append('"');
                                break;
                            default: 
                                throw new ConfigException(50017, line, offset);
                            }
                        } else {
                            currString.append((char) nextChar);
                        }
                    }
                    break;
                // Exactly six more characters are read, and together with the s they must spell
                // service, so any word starting with s must be that keyword. On a mismatch, the
                // column is offset - length + 1, the column of the s: for a line starting with
                // sample1, offset and length are both 7, giving 1.
                case 's': 
                    currString.append('s');
                    for (int index = 0; index < ERVICE_LENGTH; index++) {
                        nextChar = nextChar();
                        if (nextChar == EOF) {
                            throw new ConfigException(50015);
                        }
                        currString.append((char) nextChar);
                    }
                    if (SERVICE_STR.equals(currString.toString())) {
                        token = OSDLParser.SERVICE;
                    } else {
                        throw new ConfigException(50016, line, offset - currString.length() + 1, currString.toString());
                    }
                    break;
                // Same scheme for namespace, nine characters in all.
                case 'n': 
                    currString.append('n');
                    for (int index = 0; index < AMESPACE_LENGTH; index++) {
                        nextChar = nextChar();
                        if (nextChar == EOF) {
                            throw new ConfigException(50015);
                        }
                        currString.append((char) nextChar);
                    }
                    if (NAMESPACE_STR.equals(currString.toString())) {
                        token = OSDLParser.NAMESPACE;
                    } else {
                        throw new ConfigException(50016, line, offset - currString.length() + 1, currString.toString());
                    }
                    break;
                // Same scheme for keys, four characters in all.
                case 'k': 
                    currString.append('k');
                    for (int index = 0; index < EYS_LENGTH; index++) {
                        nextChar = nextChar();
                        if (nextChar == EOF) {
                            throw new ConfigException(50015);
                        }
                        currString.append((char) nextChar);
                    }
                    if (KEYS_STR.equals(currString.toString())) {
                        token = OSDLParser.KEYS;
                    } else {
                        throw new ConfigException(50016, line, offset - currString.length() + 1, currString.toString());
                    }
                    break;
                // Any other identifier is consumed and then rejected. The loop stops on the first
                // non-identifier character, which is read and dropped, so the column is offset -
                // length: for abc; at line start, offset is 4 and length 3, giving 1.
                default: 
                    if (Character.isJavaIdentifierStart(nextChar)) {
                        currString.append((char) nextChar);
                        do {
                            nextChar = nextChar();
                            if (!Character.isJavaIdentifierPart(nextChar)) {
                                break;
                            }
                            currString.append((char) nextChar);
                        } while (true);
                        throw new ConfigException(50016, line, offset - currString.length(), currString.toString());
                    } else {
                        // A character that cannot start a word, such as a digit or @, is an error
                        // at its own column.
                        throw new ConfigException(50018, line, offset);
                    }
                }
            }
        } catch (IOException e) {
            throw new ConfigException(50005);
        }
        return token;
    }

    public short getCurrentToken()
    {
        return token;
    }

    public OSDLNode getTokenValue()
    {
        return tokenValue;
    }

    /**
     * Called by the parser when no action fits, and it throws on both paths. Empty token text, as
     * at end of input or after an empty quoted string, gives 50015 with no position; otherwise the
     * token text is reported with its start line and column.
     */
    public void syntaxError()
        throws ConfigException
    {
        if ("".equals(currString.toString())) {
            throw new ConfigException(50015);
        } else {
            throw new ConfigException(50021, origLine, origOffset, currString.toString());
        }
    }
}
