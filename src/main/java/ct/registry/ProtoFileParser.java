/*
 * Tokenizes the schema text up front, then makes a recursive-descent pass over the token list to
 * build a FileDescriptorProto, which FileDescriptor.buildFrom validates and links. The pos cursor
 * is the only state; next and expect advance it, and message recurses for nested messages and
 * calls enumType for nested enums. Statements the parser does not model go through skipStatement.
 * Syntax errors surface as IllegalArgumentException, and unresolved or invalid types as
 * DescriptorValidationException.
 */
package ct.registry;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of a .proto schema (proto2 or proto3: messages, enums, nested types, oneofs,
 * maps; options are skipped, imports are not followed) into a file descriptor.
 */
final class ProtoFileParser {

    /**
     * The alternatives, in order, are: line comment, block comment (DOTALL lets it span lines),
     * double- and single-quoted strings with backslash escapes, runs of word characters and dots,
     * and any other single non-space character. So "a.b.Msg" and "0x1F" are one token each, while
     * "-5" splits into "-" and "5", and "map<" into "map" and "<".
     */
    private static final Pattern TOKEN = Pattern.compile("//[^\\n]*|/\\*.*?\\*/|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|[\\w.]+|\\S", Pattern.DOTALL);
    private static final Set<String> SCALARS = Set.of("double", "float", "int32", "int64", "uint32", "uint64", "sint32", "sint64",
            "fixed32", "fixed64", "sfixed32", "sfixed64", "bool", "string", "bytes");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private ProtoFileParser(final String text) {
        final Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            // Comments are dropped here, so the parser never sees them; quoted strings stay whole,
            // so comment markers inside quotes remain text.
            if (!m.group().startsWith("//") && !m.group().startsWith("/*")) {
                tokens.add(m.group());
            }
        }
    }

    static FileDescriptor parse(final String text) throws DescriptorValidationException {
        final ProtoFileParser p = new ProtoFileParser(text);
        // The file name is fixed, and buildFrom gets no dependencies, so a type taken from an
        // import cannot resolve and fails validation.
        final FileDescriptorProto.Builder file = FileDescriptorProto.newBuilder().setName("schema.proto");
        while (p.pos < p.tokens.size()) {
            switch (p.next()) {
                case "syntax" -> {
                    p.expect("=");
                    final String syntax = p.next();
                    // The quoted token loses its quotes, so "\"proto3\"" gives proto3; the ";"
                    // after it is consumed by the ";" case on the next pass.
                    file.setSyntax(syntax.substring(1, syntax.length() - 1));
                }
                // A dotted package name arrives as one token, such as "a.b.v1".
                case "package" -> file.setPackage(p.next());
                case "message" -> file.addMessageType(p.message(p.next()));
                case "enum" -> file.addEnumType(p.enumType(p.next()));
                case ";" -> { }
                // import, option, service and other top-level statements are skipped whole,
                // including the nested braces of a service.
                default -> p.skipStatement();
            }
        }
        return FileDescriptor.buildFrom(file.build(), new FileDescriptor[0]);
    }

    private String next() {
        // Running out of tokens mid-construct, such as a message missing its closing brace, ends
        // here.
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("The Protobuf schema ends too early");
        }
        return tokens.get(pos++);
    }

    private void expect(final String token) {
        final String found = next();
        if (!found.equals(token)) {
            throw new IllegalArgumentException("Protobuf schema: expected '" + token + "' but found '" + found + "'");
        }
    }

    /** Skips to the end of a statement (";") or of a block ("{...}"). */
    private void skipStatement() {
        // The condition reads as ("}" with depth falling to 0 or below) or (";" at depth 0). For
        // "service Svc { rpc A(..) returns (..); }", the "{" raises the depth, the inner ";" is
        // ignored, and the skip returns at the closing "}". For "option x = { a: 1 };", it returns
        // at "}" and leaves ";" to the caller's ";" case.
        int depth = 0;
        while (pos < tokens.size()) {
            final String t = next();
            if (t.equals("{")) {
                depth++;
            } else if (t.equals("}") && --depth <= 0 || t.equals(";") && depth == 0) {
                return;
            }
        }
    }

    private DescriptorProto message(final String name) {
        final DescriptorProto.Builder m = DescriptorProto.newBuilder().setName(name);
        expect("{");
        // Nested messages recurse and consume their own braces, so this loop only meets its own
        // closing "}".
        for (String t = next(); !t.equals("}"); t = next()) {
            switch (t) {
                case "message" -> m.addNestedType(message(next()));
                case "enum" -> m.addEnumType(enumType(next()));
                case "oneof" -> {
                    m.addOneofDecl(OneofDescriptorProto.newBuilder().setName(next()));
                    expect("{");
                    for (String u = next(); !u.equals("}"); u = next()) {
                        if (u.equals("option")) {
                            skipStatement();
                        } else if (!u.equals(";")) {
                            // Fields inside a oneof point at the declaration just added, so fields
                            // in the second oneof of a message get index 1.
                            m.addField(field(u, Label.LABEL_OPTIONAL).setOneofIndex(m.getOneofDeclCount() - 1));
                        }
                    }
                }
                case "map" -> {
                    expect("<");
                    // For "map<string, int32> counts = 3;", this reads key string and value int32,
                    // and field then reads the name counts and the number 3.
                    final String key = next();
                    expect(",");
                    final String value = next();
                    expect(">");
                    final FieldDescriptorProto.Builder f = field(null, Label.LABEL_REPEATED);
                    // The entry type is the field name with its first letter upper-cased plus
                    // "Entry": counts gives CountsEntry, nested in this message with the map_entry
                    // option and key and value numbered 1 and 2.
                    final String entry = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1) + "Entry";
                    m.addNestedType(DescriptorProto.newBuilder().setName(entry).setOptions(MessageOptions.newBuilder().setMapEntry(true))
                            .addField(typed(FieldDescriptorProto.newBuilder().setName("key").setNumber(1).setLabel(Label.LABEL_OPTIONAL), key))
                            .addField(typed(FieldDescriptorProto.newBuilder().setName("value").setNumber(2).setLabel(Label.LABEL_OPTIONAL), value)));
                    // The field gets only a type name; buildFrom resolves it to the nested entry
                    // message.
                    m.addField(f.setTypeName(entry));
                }
                case "repeated" -> m.addField(field(next(), Label.LABEL_REPEATED));
                case "optional" -> m.addField(field(next(), Label.LABEL_OPTIONAL));
                case "required" -> m.addField(field(next(), Label.LABEL_REQUIRED));
                case ";" -> { }
                case "option", "reserved", "extensions", "extend" -> skipStatement();
                // Any other token starts an unlabelled field and is taken as its type, as in the
                // proto3 form "string name = 1;".
                default -> m.addField(field(t, Label.LABEL_OPTIONAL));
            }
        }
        return m.build();
    }

    /** "name = number [options];" of a field of the given type (null: set by the caller). */
    private FieldDescriptorProto.Builder field(final String type, final Label label) {
        // The caller has already consumed the type token; this reads the name, "=", and the
        // number, then skips options and the ";".
        final FieldDescriptorProto.Builder f = FieldDescriptorProto.newBuilder().setLabel(label).setName(next());
        expect("=");
        // Integer.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8; a
        // non-numeric token throws NumberFormatException.
        f.setNumber(Integer.decode(next()));
        skipStatement();
        return type == null ? f : typed(f, type);
    }

    private static FieldDescriptorProto.Builder typed(final FieldDescriptorProto.Builder f, final String type) {
        // The 15 scalar names map onto the enum by name, so sint64 becomes TYPE_SINT64; any other
        // name is a message or enum, left for buildFrom to resolve and to fill in its kind.
        return SCALARS.contains(type) ? f.setType(FieldDescriptorProto.Type.valueOf("TYPE_" + type.toUpperCase(Locale.ROOT))) : f.setTypeName(type);
    }

    private EnumDescriptorProto enumType(final String name) {
        final EnumDescriptorProto.Builder e = EnumDescriptorProto.newBuilder().setName(name);
        expect("{");
        for (String t = next(); !t.equals("}"); t = next()) {
            // option and reserved lines in an enum carry no value and are skipped to their ";".
            if (t.equals("option") || t.equals("reserved")) {
                skipStatement();
            } else if (!t.equals(";")) {
                expect("=");
                final String n = next();
                // A negative number arrives as two tokens: "BAR = -2;" reads "-", then "2", and
                // stores -2.
                e.addValue(EnumValueDescriptorProto.newBuilder().setName(t).setNumber(n.equals("-") ? -Integer.decode(next()) : Integer.decode(n)));
                // Skips value options such as [deprecated = true] together with the ";".
                skipStatement();
            }
        }
        return e.build();
    }
}
