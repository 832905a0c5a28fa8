/*
 * Empty class: it declares no fields, constructors or methods.
 */
package com.cybelio.tqccloud.libs.shimmer;

public class Shimmer {

}
