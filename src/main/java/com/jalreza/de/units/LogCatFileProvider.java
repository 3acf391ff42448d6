/*
 * A FileProvider with no members of its own, so all behaviour comes from FileProvider.
 */
package com.jalreza.de.units;

import androidx.core.content.FileProvider;

public class LogCatFileProvider extends FileProvider {
}
