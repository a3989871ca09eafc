// SPDX-License-Identifier: MIT
pragma solidity 0.8.19;

// Minimal ERC-20 for the EVM wallet tests: the deployer receives the whole supply.
// TestToken.bin is its creation code: solc 0.8.19, optimizer on (200 runs), evmVersion berlin,
// metadata hash none.
contract TestToken {
    string public name = "Test Token";
    string public symbol = "TTK";
    uint8 public decimals = 6;
    uint256 public totalSupply = 1000000 * 10 ** 6;
    mapping(address => uint256) public balanceOf;
    mapping(address => mapping(address => uint256)) public allowance;

    event Transfer(address indexed from, address indexed to, uint256 value);
    event Approval(address indexed owner, address indexed spender, uint256 value);

    constructor() {
        balanceOf[msg.sender] = totalSupply;
        emit Transfer(address(0), msg.sender, totalSupply);
    }

    function transfer(address to, uint256 value) external returns (bool) {
        require(balanceOf[msg.sender] >= value, "balance");
        balanceOf[msg.sender] -= value;
        balanceOf[to] += value;
        emit Transfer(msg.sender, to, value);
        return true;
    }

    function approve(address spender, uint256 value) external returns (bool) {
        allowance[msg.sender][spender] = value;
        emit Approval(msg.sender, spender, value);
        return true;
    }
}
