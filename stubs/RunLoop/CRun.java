// Stand-in for the runtime that loads extensions: only what CRunScan calls.
package RunLoop;

public class CRun
{
}
