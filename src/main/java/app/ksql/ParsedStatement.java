package app.ksql;

/** A KSQL text without comments and trailing ';', its type, and whether a row limit was added to it. */
public record ParsedStatement(String sql, StatementType type, boolean isLimitAdded) {
}
