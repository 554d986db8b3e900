/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, Info
}
