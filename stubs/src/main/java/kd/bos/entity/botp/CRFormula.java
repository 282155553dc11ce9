// Stand-in for the platform's formula object: an expression and its translation.
package kd.bos.entity.botp;

import java.io.Serializable;

public class CRFormula implements Serializable {
    private static final long serialVersionUID = 1L;

    private String expression;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
