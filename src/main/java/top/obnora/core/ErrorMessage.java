package top.obnora.core;

/**
 * An error named by the module and entity that report it and a code within them.
 */
public record ErrorMessage(String module, String entity, String code) {

}
