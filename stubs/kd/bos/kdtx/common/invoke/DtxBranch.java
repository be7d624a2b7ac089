// Stand-in for the host platform's distributed transaction branch, as handed to callbacks.
package kd.bos.kdtx.common.invoke;

public class DtxBranch {

    private final DtxResponse dtxResponse;

    public DtxBranch(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }
}
