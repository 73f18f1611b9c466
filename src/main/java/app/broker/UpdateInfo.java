/*
 * Immutable carrier for one broker setting change, built through a Lombok builder whose setters
 * use the set prefix.
 */
package app.broker;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder(setterPrefix = "set")
public final class UpdateInfo {

    private int brokerId;

    private String key;

    private String value;

    private ChangeType type;


    public enum ChangeType {
        UPDATE,
        DELETE
    }
}
