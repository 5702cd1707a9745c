/*
 * Abstract AppCompatActivity base that declares no members of its own.
 */
package draratro.secsy.plugin_draratro

import androidx.appcompat.app.AppCompatActivity

abstract class FloraViewController: AppCompatActivity()
