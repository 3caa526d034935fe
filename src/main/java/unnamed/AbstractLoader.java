/*
 * Abstract subclass of BaseTask that declares no members of its own.
 */
package unnamed;

public abstract class AbstractLoader extends BaseTask {}
