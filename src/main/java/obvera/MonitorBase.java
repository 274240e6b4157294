/*
 * Declares an abstract class with no fields or methods.
 */
package obvera;

public abstract class MonitorBase
{
}
