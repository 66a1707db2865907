/**
 * Declares the tool's library dependencies and opens its package to picocli.
 */
module ru.norretia.patchcreator {
    requires org.apache.commons.io;
    requires org.apache.logging.log4j;
    requires info.picocli;
    requires java.scripting;

    opens ru.norretia.patchcreator to info.picocli;
}
