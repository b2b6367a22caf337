import kotlin.test.Test

/**
 * Passes when main returns without throwing.
 */
class MainTest {
    /**
     * The program's own suite, tests 1 to 9; its asserts fire because Surefire enables assertions.
     */
    @Test
    fun `the program's own suite passes`() = main()
}
