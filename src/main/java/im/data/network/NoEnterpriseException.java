/*
 * Checked exception that carries only a message.
 */
package im.data.network;

/** 没有企业信息时抛出。 */
public final class NoEnterpriseException extends Exception {
    public NoEnterpriseException(String message) {
        super(message);
    }
}
