/*
 * Validates characteristic rules. For rule types "1" and "2" it walks the entry rows in order and
 * checks that the left and right bracket fields balance, adding one error per rule when they do
 * not. Types "3", "4" and any other value are accepted without checks.
 */
package kd.mmc.pdm.opplugin.chararule;

import java.util.Stack;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 特征规则校验
 *
 */
public class CharaRuleVal  extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			checkRuleEntry(dataEntity);
		}
	}
	
	private void checkRuleEntry(ExtendedDataEntity dataEntity) {
		if (dataEntity == null) {
			return;
		}
		DynamicObject charaRuleDO = dataEntity.getDataEntity();
		// 积极规则和冲突规则要校验括号
		String type = charaRuleDO.getString("type");
		switch (type) {
		case "1": // 积极特征
		case "2": // 冲突特征
			// 校验括号
			checkBracket(dataEntity, charaRuleDO, 
					"entryentity",
					"leftbracket", "rightbracket");
			break;
		case "3": // 包含特征
			break;
		case "4": // 排除特征
			break;
		default:
			break;
		}
	}
	
	/**
	 * 校验括号是否匹配
	 * @param dataEntity 当前实体的数据
	 * @param charaRuleDO 规则实体数据
	 * @param entryentity 明细实体标识
	 * @param leftBracket 左括号的属性标识
	 * @param rightBracket 右括号的属性标识
	 */
	private void checkBracket(ExtendedDataEntity dataEntity, DynamicObject charaRuleDO, 
			String entryentity,
			String leftBracket, String rightBracket) {
		// 校验括号是否匹配
		if (charaRuleDO == null) {
			return;
		}
		
		DynamicObjectCollection entryDOC = charaRuleDO.getDynamicObjectCollection(entryentity);
		if (entryDOC == null) {
			return;
		}
		
		// Holds one "(" per open bracket, and "((" counts as two, so a row with "((" needs two ")"
		// rows or one "))" later.
		Stack<String> stack = new Stack<>();
		boolean matched = true;
		for (int i = 0; i < entryDOC.size(); i++) {
			DynamicObject entryDO = entryDOC.get(i);
			if (entryDO == null) {
				continue;
			}
			
			// Left is processed before right, so a single row with "(" and ")" balances itself.
			String left = entryDO.getString(leftBracket);
			String right = entryDO.getString(rightBracket);
			
			// 左括号
			if (StringUtils.equals("((", left)) {
				// Only "((" and "(" open brackets; any other left value, null included, is
				// ignored.
				stack.push("(");
				stack.push("(");
			} else if (StringUtils.equals("(", left)) {
				stack.push(left);
			}
			
			// 右括号
			if (StringUtils.equals("))", right)) {
				// With fewer than two open brackets, "))" marks the rule unmatched but the loop
				// continues; the error is still added once at the end.
				if (stack.size() >= 2) {
					String pop = stack.pop();
					String pop1 = stack.pop();
					if (!StringUtils.equals("(", pop) || 
						!StringUtils.equals("(", pop1)) {
						matched = false;
						break;
					}
				} else {
					matched = false;
				}
			} else if (StringUtils.equals(")", right)) {
				// An empty stack yields null, which fails the "(" comparison, so a leading ")" is
				// an error.
				String pop = stack.isEmpty() ? null : stack.pop();

				if (!StringUtils.equals("(", pop)) {
					matched = false;
					break;
				}
			}
		}
		// Example: rows "((" then ")" then ")" push two and pop two, leaving an empty stack and no
		// error; a lone "(" row leaves one entry and fails.
		if (!matched || !stack.isEmpty()) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("左右括号不匹配，请检查。", "CharaRuleVal_0", "mmc-pdm-opplugin", new Object[0]));
		}
	}
	
}
