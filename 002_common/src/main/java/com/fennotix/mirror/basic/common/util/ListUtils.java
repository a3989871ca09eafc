/*
 * Converts between comma-separated strings and sets, and builds every n-element combination of a
 * string list. The recursive arrangementSelect fills a fixed array one position at a time, so it
 * first produces ordered arrangements; each one is collapsed into a HashSet, which drops the order
 * and leaves one set per combination.
 */
package com.fennotix.mirror.basic.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ListUtils {

    /**
     * 取n个元素的组合列表
     * EG:
     *        List<String> dataList = new ArrayList<String>();
     *         dataList.add("A");
     *         dataList.add("B");
     *         dataList.add("C");
     *         dataList.add("D");
     *         dataList.add("E");
     *         dataList.add("F");
     * 从dataList中取2个字符串的排列组合
     * 结果为：两两组合：
     * [A,B] [A,C] [A,D] [A,E] [A,F] [B,C] [B,D] [B,E] [B,F] [C,D] [C,E] [C,F] [D,E] [D,F] [E,F]
     *
     * @param dataList 原数据list
     * @param n        组合多少个
     * @return Lists<[]> 排列组合列表
     */
    public static List<Set<String>> arrangementSelect(List<String> dataList, int n) {
        List<Set<String>> permutationAllList = Lists.newArrayList();
        // Only lists longer than n recurse. A list of exactly n elements yields itself as the
        // single combination, and a shorter or null list yields an empty result. For A,B,C with n
        // 2, the recursion visits six orderings but keeps three sets.
        if (null != dataList && dataList.size() > n) {
            //调用递归,并将取得排列的组合数组加入permutationAllList
            arrangementSelect(dataList, new String[n], 0, permutationAllList);
            //去重
            return permutationAllList.stream().distinct().collect(Collectors.toList());
        } else if (null != dataList && dataList.size() == n) {
            permutationAllList.add(new HashSet<>(dataList));
        }
        return permutationAllList;
    }


    /**
     * 取成对组合数组
     * dataList 数组资源池
     * resultList 选中的数据
     * resultIndex 轮询数据的下标
     * 递归取指定个数的排列组合
     * permutationAllList 全部数据
     */
    private static void arrangementSelect(List<String> dataList, String[] resultList, int resultIndex, List<Set<String>> permutationAllList) {
        int resultLen = resultList.length;
        if (resultIndex >= resultLen) {
            // A full array becomes a set, and contains compares sets by content, so [B,A] is
            // skipped once [A,B] is stored. Each check scans the whole result list.
            Set<String> set = Sets.newHashSet(resultList);
            if (!permutationAllList.contains(set)) {
                permutationAllList.add(set);
            }
            return;
        }
        // 从列表中逐个取出元素放到当前下标，并以剩下的列表元素进行递归
        for (int i = 0; i < dataList.size(); i++) {
            boolean exists = false;
            // An element equal to one already placed below resultIndex is skipped, so no value
            // repeats within a combination, and equal values in dataList count as one.
            for (int j = 0; j < resultIndex; j++) {
                //判断取出的元素是否与在之前取出的符合，然后再递归同一个组合数里面的下一个元素
                if (dataList.get(i).equals(resultList[j])) {
                    exists = true;
                    break;
                }
            }
            //可以执行递归排列的组合
            if (!exists) {
                resultList[resultIndex] = dataList.get(i);
                arrangementSelect(dataList, resultList, resultIndex + 1, permutationAllList);
            }
        }
    }

    public static Set<Long> convertStrToSetLong(String str) {
        // The literal text "null" is treated like blank input and gives null, not an empty set.
        // Each comma-separated part goes through Long.valueOf, which throws NumberFormatException
        // on spaces or non-digits, as in "1, 2". Duplicate numbers collapse into one.
        if (StringUtils.isBlank(str) || "null".equals(str)) {
            return null;
        }
        Set<Long> set = Sets.newHashSet();
        for (String s : str.split(",")) {
            set.add(Long.valueOf(s));
        }
        return set;
    }

    public static Set<String> convertStrToSet(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // Parts are not trimmed, and split keeps inner empty parts, so "a,,b" gives a set that
        // includes an empty string.
        return Sets.newHashSet(str.split(","));
    }


    public static String convertSetLongToStr(Set<Long> set) {
        // Null or empty sets give an empty string, unlike the string-to-set methods, which return
        // null for blank input. Element order follows the set's iteration order.
        if (CollectionUtils.isEmpty(set)) {
            return "";
        }
        return StringUtils.join(set.toArray(), ",");
    }

    public static String convertSetToStr(Set<String> set) {
        if (CollectionUtils.isEmpty(set)) {
            return "";
        }
        return StringUtils.join(set.toArray(), ",");
    }

}
