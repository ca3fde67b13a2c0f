/*
 * Adds nothing to CoreBase; TextLayer and its subclasses build on it.
 */
package app.text;

import app.core.CoreBase;

public abstract class TextCore extends CoreBase {
}
