package app.query;

import app.ksql.KsqlResponse.KsqlResponseTable;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

public final class QueryOutcome {
    private final String key;
    private final String statement;
    @Setter
    @Getter
    private KsqlResponseTable table;
    @Setter
    @Getter
    private Throwable error;

    public final boolean hasError() {
        return this.error != null;
    }

    @Generated
    public QueryOutcome(final String key, final String statement) {
        this.key = key;
        this.statement = statement;
    }

    @Generated
    public final String getKey() {
        return this.key;
    }

    @Generated
    public final String getStatement() {
        return this.statement;
    }

}
