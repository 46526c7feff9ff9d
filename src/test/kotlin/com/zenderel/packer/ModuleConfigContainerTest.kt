/*
 * Checks the order inside ModuleConfigContainer.module. The entry is added only after its
 * configure action returns, so the action sees an empty list, a throwing action leaves no entry,
 * and later calls still append in order.
 */
package com.zenderel.packer

import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class ModuleConfigContainerTest {

    private val container = ProjectBuilder.builder().build().objects.newInstance(ModuleConfigContainer::class.java)

    @Test
    fun `module adds an entry after its action and none when the action throws`() {
        var pathSeenByAction: String? = null
        container.module(":a") {
            pathSeenByAction = path
            assertEquals(0, container.modules.size)
        }
        assertThrows(IllegalStateException::class.java) {
            container.module(":broken") { error("bad module") }
        }
        container.module(":b")

        assertEquals(":a", pathSeenByAction)
        assertEquals(listOf(":a", ":b"), container.modules.map { it.path })
    }
}
